/*
 * An immutable value that holds the OAuth configuration as two flags and five strings. Equality
 * and hashing cover all seven fields.
 */
package com.zennenia.tc.param;

import java.util.Objects;

public class OAuthSettings
{
    public final boolean isEnabled;
    public final boolean isCertsEnabled;
    public final String id;
    public final String uri;
    public final String token;
    public final String scope;
    public final String clientSecret;

    /**
     * The parameter order differs from the field order: isCertsEnabled comes after scope, and
     * callers must match it.
     */
    public OAuthSettings(boolean isEnabled, String id, String uri, String token, String scope, boolean isCertsEnabled, String clientSecret)
    {
        this.isEnabled = isEnabled;
        this.isCertsEnabled = isCertsEnabled;
        this.id = id;
        this.uri = uri;
        this.token = token;
        this.scope = scope;
        this.clientSecret = clientSecret;
    }

    @Override public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }
        OAuthSettings that = (OAuthSettings)o;
        // The strings are compared by calling equals on this object's fields, so those fields are
        // expected to be non-null; hashCode uses Objects.hash, which accepts nulls.
        return isEnabled == that.isEnabled && isCertsEnabled == that.isCertsEnabled && id.equals(that.id) && uri.equals(that.uri) && token.equals(that.token) && scope.equals(that.scope) && clientSecret.equals(that.clientSecret);
    }

    @Override public int hashCode()
    {
        return Objects.hash(isEnabled, isCertsEnabled, id, uri, token, scope, clientSecret);
    }
}
