package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Metadata of the entities' tables.
 */
public class SDPMetaDataUtil {

    /** The column of childTable whose foreign key refers to parentTable, or null when there is none. */
    public static String getReferringColumnName(String parentTable, String childTable, Entity entity) throws Exception {
        return DataAccess.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT a.attname FROM pg_constraint c JOIN pg_attribute a"
                    + " ON a.attrelid = c.conrelid AND a.attnum = ANY(c.conkey)"
                    + " WHERE c.contype = 'f' AND c.conrelid = to_regclass(?) AND c.confrelid = to_regclass(?)")) {
                ps.setString(1, childTable);
                ps.setString(2, parentTable);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1).toUpperCase() : null;
                }
            }
        });
    }
}
