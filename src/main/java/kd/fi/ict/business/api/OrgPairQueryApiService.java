/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class OrgPairQueryApiService {
    public Map<String, Object> queryOrgPairs(Map<String, Object> params) {
        throw new UnsupportedOperationException("OrgPairQueryApiService");
    }
}
