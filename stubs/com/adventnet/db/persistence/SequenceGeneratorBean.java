// Stand-in for the maker's persistence framework: reserves batches of sequence values in table SeqGenState, in the caller's transaction.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SequenceGeneratorBean {

    public SequenceGeneratorBean() throws PersistenceException {
    }

    /** The next {first, end} of the sequence: [start+1, start+batch] at first, then on from the last batch end. */
    public Long[] getNextBatch(SequenceGenerator generator) throws DataAccessException {
        return DataAccess.execute(connection -> {
            Long batchEnd = null;
            try (PreparedStatement ps = connection.prepareStatement("SELECT BATCHEND FROM SeqGenState WHERE NAME = ? FOR UPDATE")) {
                ps.setString(1, generator.getName());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        batchEnd = rs.getLong(1);
                    }
                }
            }
            long first = (batchEnd == null ? (Long) generator.getStartValue() : batchEnd) + 1;
            Long[] batch = {first, first + generator.getBatchSize() - 1};
            setBatchEnd(generator.getName(), batch[1]);
            return batch;
        });
    }

    public void setBatchEnd(String name, Long batchEnd) throws DataAccessException {
        DataAccess.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO SeqGenState (NAME, BATCHEND) VALUES (?, ?)"
                    + " ON CONFLICT (NAME) DO UPDATE SET BATCHEND = EXCLUDED.BATCHEND")) {
                ps.setString(1, name);
                ps.setLong(2, batchEnd);
                return ps.executeUpdate();
            }
        });
    }

    public void removeSequence(String name, String sqlType) throws DataAccessException {
        DataAccess.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM SeqGenState WHERE NAME = ?")) {
                ps.setString(1, name);
                return ps.executeUpdate();
            }
        });
    }

    public void renameSequenceName(String oldName, String newName) throws DataAccessException {
        DataAccess.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("UPDATE SeqGenState SET NAME = ? WHERE NAME = ?")) {
                ps.setString(1, newName);
                ps.setString(2, oldName);
                return ps.executeUpdate();
            }
        });
    }
}
