package weblogic.transaction;

import bitronix.tm.TransactionManagerServices;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * STAND-IN for the application server's transaction helper that STCSession.associateTransaction
 * looks up by name: it hands on to a served transaction manager (Bitronix) for the current
 * transaction of the calling thread.
 */
public class TxHelper {
    public static Transaction getTransaction() throws SystemException {
        return TransactionManagerServices.getTransactionManager().getTransaction();
    }
}
