package com.glide.communications.soap;

/**
 * This interface defines constants (faultCode and faultString values) used by WS-Security error messages.
 */
public interface IWSSecurityErrors {

	/**
     * Constant for invalid security header
     */
    final String INVALID_SECURITY =	"InvalidSecurity";
    /**
     * Constant for fault message when there is invalid security header
     */
    final String ERROR_PROCESSING_SECURITY_HEADER =	"An error was discovered processing the WS-Security header";
    /**
     * Constant for unsupported token
     */
    final String UNSUPPORTED_SECURITY_TOKEN = "UnsupportedSecurityToken";
    /**
     * Constant for fault message when there is unsupported token
     */
    final String UNSUPPORTED_TOKEN_WAS_PROVIDED = "An unsupported token was provided";
    /**
     * Constant for unsupported signature or encryption algorithm
     */
    final String UNSUPPORTED_ALGORITHM = "UnsupportedAlgorithm";
    /**
     * Constant for fault message when there is unsupported signature or encryption algorithm
     */
    final String UNSUPPORTED_SIGNATURE_OR_ENCRYPTION_ALGORITHM_WAS_USED = "An unsupported signature or encryption algorithm was used";
    /**
     * Constant for invalid security token
     */
    final String INVALID_SECURITY_TOKEN = "InvalidSecurityToken";
    /**
     * Constant for fault message when there is invalid security token
     */
    final String INVALID_SECURITY_TOKEN_WAS_PROVIDED = "An invalid security token was provided";
    /**
     * Constant for authentication failed
     */
    final String FAILED_AUTHENTICATION = "FailedAuthentication";
    /**
     * Constant for fault message when authentication failed
     */
    final String SECURITY_TOKEN_COULD_NOT_BE_AUTHENTICATED_OR_AUTHORIZED = "The security token could not be authenticated or authorized";
    /**
     * Constant for check failed
     */
    final String FAILED_CHECK = "FailedCheck";
    /**
     * Constant for fault message when there was invalid signature
     */
    final String SIGNATURE_OR_DECRYPTION_WAS_INVALID = "The signature or decryption was invalid";
    /**
     * Constant for security token unavailable
     */
    final String SECURITY_TOKEN_UNAVAILABLE = "SecurityTokenUnavailable";
    /**
     * Constant for fault message when security token is not available
     */
    final String REFERENCED_SECURITY_TOKEN_COULD_NOT_BE_RETRIEVED = "Referenced security token could not be retrieved";
    /**
     * Constant for message expired
     */
    final String MESSAGE_EXPIRED = "MessageExpired";
    /**
     * Constant for fault message when security message is expired
     */
    final String MESSAGE_HAS_EXPIRED = "The message has expired";

}
