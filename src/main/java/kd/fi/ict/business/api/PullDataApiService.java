/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class PullDataApiService {
    public Map<String, Object> pullData(Map<String, Object> params) {
        throw new UnsupportedOperationException("PullDataApiService");
    }
}
