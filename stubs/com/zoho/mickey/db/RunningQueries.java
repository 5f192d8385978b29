// Stand-in for the maker's database monitor: its class name names the running-queries log.
package com.zoho.mickey.db;

public class RunningQueries {
}
