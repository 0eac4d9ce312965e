package corp.bagshitter.balance.ui
