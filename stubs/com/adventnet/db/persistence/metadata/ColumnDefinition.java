// Stand-in for the maker's metadata registry: one column's SQL type and value generation.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private final String dataType;
    private final UniqueValueGeneration uniqueValueGeneration;

    ColumnDefinition(String dataType, UniqueValueGeneration uniqueValueGeneration) {
        this.dataType = dataType;
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    public String getDataType() {
        return dataType;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }
}
