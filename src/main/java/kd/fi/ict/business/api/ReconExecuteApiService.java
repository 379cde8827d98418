/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class ReconExecuteApiService {
    public Map<String, Object> executeReconciliation(Map<String, Object> params) {
        throw new UnsupportedOperationException("ReconExecuteApiService");
    }
}
