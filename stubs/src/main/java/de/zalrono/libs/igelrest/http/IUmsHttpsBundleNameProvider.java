/*
 * Stand-in for the maker's REST library (de.zalrono.libs.igelrest), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.igelrest.http;

/** Names the SSL bundle (spring.ssl.bundle.*) whose trust store verifies client certificates. */
public interface IUmsHttpsBundleNameProvider {

    String getUmsHttpsBundleName();
}
