/*
 * Placeholder until its own issue lands: every member throws UnsupportedOperationException.
 */
package kd.fi.ict.business.api;

import java.util.Map;

public class ReconDownloadApiService {
    public Map<String, Object> downloadAsText(String attachmentId) {
        throw new UnsupportedOperationException("ReconDownloadApiService");
    }
}
