// Stand-in for the maker's persistence framework: a JTA transaction manager whose transactions are JDBC connections bound to the thread.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

class TransactionManagerImpl implements TransactionManager, javax.transaction.UserTransaction {

    private final ThreadLocal<JdbcTransaction> current = new ThreadLocal<>();

    static class JdbcTransaction implements Transaction {

        final Connection connection;
        private int status = Status.STATUS_ACTIVE;

        JdbcTransaction(Connection connection) {
            this.connection = connection;
        }

        private void end(boolean commit) throws SystemException {
            try (Connection c = connection) {
                if (commit && status == Status.STATUS_ACTIVE) {
                    c.commit();
                    status = Status.STATUS_COMMITTED;
                } else {
                    c.rollback();
                    status = Status.STATUS_ROLLEDBACK;
                }
            } catch (SQLException e) {
                SystemException se = new SystemException(e.getMessage());
                se.initCause(e);
                throw se;
            }
        }

        public void commit() throws RollbackException, SystemException {
            boolean markedRollback = status == Status.STATUS_MARKED_ROLLBACK;
            end(true);
            if (markedRollback) {
                throw new RollbackException("Transaction was marked for rollback");
            }
        }

        public void rollback() throws SystemException {
            end(false);
        }

        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Enlists nothing and returns false in this stub, where JTA enlists the resource.
         */
        public boolean enlistResource(XAResource resource) {
            return false;
        }

        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }

        /**
         * Throws in this stub, where JTA registers the callback for completion.
         */
        public void registerSynchronization(Synchronization synchronization) {
            throw new UnsupportedOperationException("Synchronizations are not supported");
        }
    }

    JdbcTransaction current() {
        return current.get();
    }

    public void begin() throws NotSupportedException, SystemException {
        if (current.get() != null) {
            throw new NotSupportedException("A transaction is already associated with this thread");
        }
        try {
            Connection connection = RelationalAPI.getInstance().getConnection();
            connection.setAutoCommit(false);
            current.set(new JdbcTransaction(connection));
        } catch (SQLException e) {
            SystemException se = new SystemException(e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    public void commit() throws RollbackException, SystemException {
        detach().commit();
    }

    public void rollback() throws SystemException {
        detach().rollback();
    }

    private JdbcTransaction detach() {
        JdbcTransaction tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is associated with this thread");
        }
        current.remove();
        return tx;
    }

    public Transaction getTransaction() {
        return current.get();
    }

    public int getStatus() {
        JdbcTransaction tx = current.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    /**
     * With no transaction on the thread this throws NullPointerException here, where JTA throws
     * IllegalStateException.
     */
    public void setRollbackOnly() {
        current.get().setRollbackOnly();
    }

    /**
     * Ignores the timeout in this stub, where JTA applies it to transactions begun later.
     */
    public void setTransactionTimeout(int seconds) {
    }

    public Transaction suspend() {
        Transaction tx = current.get();
        current.remove();
        return tx;
    }

    /**
     * Overwrites a transaction already on the thread, where JTA throws IllegalStateException
     * instead.
     */
    public void resume(Transaction transaction) {
        current.set((JdbcTransaction) transaction);
    }
}
