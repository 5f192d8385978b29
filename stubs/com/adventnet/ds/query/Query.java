// Stand-in for the maker's query framework: any query.
package com.adventnet.ds.query;

public interface Query {
}
