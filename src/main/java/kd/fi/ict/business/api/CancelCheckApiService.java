/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class CancelCheckApiService {
    public Map<String, Object> cancelReconciliation(Map<String, Object> params) {
        throw new UnsupportedOperationException("CancelCheckApiService");
    }
}
