/*
 * Pass or fail verdict from authentication with an optional payload; after creation, only the
 * whitelist marker can change.
 */
package com.tormeria.gateway.model;

import lombok.Getter;

/**
 * 认证结果
 */
@Getter
public class AuthResult {

    /**
     * fail always leaves data null, while success may carry data.
     */
    private final boolean success;

    private final String message;

    private final Object data;

    /**
     * 是否因白名单或认证开关关闭而通过
     */
    private boolean whitelisted;

    private String whitelistReason;

    private AuthResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static AuthResult success() {
        return new AuthResult(true, null, null);
    }

    public static AuthResult success(Object data) {
        return new AuthResult(true, null, data);
    }

    public static AuthResult fail(String message) {
        return new AuthResult(false, message, null);
    }

    /**
     * Sets the marker on this same instance and returns it for chaining.
     */
    public AuthResult withWhitelistReason(String reason) {
        this.whitelisted = true;
        this.whitelistReason = reason;
        return this;
    }
}
