// Stand-in for the reports server's client library: who a workspace is shared with, as the reports server reports it.
package com.adventnet.zoho.client.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareInfo {

    private final JSONObject share;

    ShareInfo(JSONObject share) {
        this.share = share;
    }

    public Set<String> getDatabaseOwners() {
        return strings(share.optJSONArray("dbOwners"));
    }

    public Set<String> getSharedUsers() {
        return strings(share.optJSONArray("sharedUsers"));
    }

    public Collection getGroupPermissions() {
        List<Object> permissions = new ArrayList<>();
        JSONArray groups = share.optJSONArray("groupPermissions");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            permissions.add(groups.get(i));
        }
        return permissions;
    }

    /** Each group as a map whose "members" is the array of its members' emails. */
    public Collection<HashMap> getGroupMembers() {
        List<HashMap> members = new ArrayList<>();
        JSONArray groups = share.optJSONArray("groupMembers");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            HashMap group = new HashMap();
            group.put("members", strings(groups.getJSONObject(i).optJSONArray("members")).toArray(new String[0]));
            members.add(group);
        }
        return members;
    }

    private static Set<String> strings(JSONArray values) {
        Set<String> set = new HashSet<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            set.add(values.getString(i));
        }
        return set;
    }
}
