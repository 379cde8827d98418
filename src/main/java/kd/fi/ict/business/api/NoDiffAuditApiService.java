/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class NoDiffAuditApiService {
    public Map<String, Object> runNoDiffAudit(Map<String, Object> params) {
        throw new UnsupportedOperationException("NoDiffAuditApiService");
    }
}
