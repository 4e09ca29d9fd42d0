/*
 * Stand-in for the maker's REST library (de.zalrono.libs.igelrest), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.igelrest.http;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Makes HTTP calls with Spring's RestTemplate; error statuses throw RestClientResponseException. */
public class HttpBaseClient {

    private final RestTemplate restTemplate;

    public HttpBaseClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /** JSON headers for a call made by the service itself. */
    public HttpHeaders createDefaultHttpHeadersWithServiceAuth() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    public <T> ResponseEntity<T> getForEntity(String url, HttpHeaders headers, Class<T> responseType) {
        return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), responseType);
    }

    public <T> ResponseEntity<T> postForEntity(String url, HttpHeaders headers, Object body, Class<T> responseType) {
        return restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers), responseType);
    }
}
