/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class SchemeQueryApiService {
    public Map<String, Object> querySchemeInfo(Map<String, Object> params) {
        throw new UnsupportedOperationException("SchemeQueryApiService");
    }
    public Map<String, Object> queryAllSchemes() {
        throw new UnsupportedOperationException("SchemeQueryApiService");
    }
}
