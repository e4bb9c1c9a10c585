// Stand-in for Login with Amazon's AuthorizeRequest (login-with-amazon-sdk): a request tied to its RequestContext.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public class AuthorizeRequest {
    final RequestContext requestContext;

    AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public static class Builder {
        private final RequestContext requestContext;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        /**
         * The scopes are ignored here; the real builder adds them to the request.
         */
        public Builder addScopes(ProfileScope... scopes) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext);
        }
    }
}
