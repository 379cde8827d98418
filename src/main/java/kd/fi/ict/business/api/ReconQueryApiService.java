/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class ReconQueryApiService {
    public Map<String, Object> queryAndUpload(Map<String, Object> params) {
        throw new UnsupportedOperationException("ReconQueryApiService");
    }
}
