// Stand-in for the maker's metadata registry: the data dictionary of a module; every module lives in the one product schema.
package com.adventnet.db.persistence.metadata;

public class DataDictionary {
}
