// Stand-in for the maker's metadata registry: the sequence generator that fills a column.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

    private final String generatorName;

    UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}
