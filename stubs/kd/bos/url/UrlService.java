// Stand-in of the host platform: the site's address, the setting host.domainUrl.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("host.domainUrl", "http://localhost:8080/ierp");
    }
}
