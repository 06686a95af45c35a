package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The subject, audience and domain read from a valid refresh token.
 */
@Data
@AllArgsConstructor
public class DidRefreshToken {
    private String shortDid;
    private String targetShortDid;
    private String targetDomain;
}
