/*
 * Request for a challenge: the signer, the target, and whether the login will be one-way or
 * mutual.
 */
package top.oblabex.api.dto.certifier;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.DidAuthMethod;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DonChallengeRequest {
    private String shortDid;
    private String targetShortDid;
    @NotNull
    private DidAuthMethod method;
}
