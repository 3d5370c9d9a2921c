// Stand-in for Google Fit's FitnessOptions (play-services-fitness, a Google service not served
// here): the data types and access asked for, handed to GoogleSignIn as a sign-in extension whose
// implied scopes are the fitness scopes that cover them.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder keeps one access value per data type, so adding a type again replaces its earlier
 * access. build() copies that map, so later builder calls leave built options unchanged.
 * getImpliedScopes() asks each type for its write scope only when its access equals ACCESS_WRITE,
 * and lists each distinct scope once.
 */
public final class FitnessOptions implements GoogleSignInOptionsExtension {

    public static final int ACCESS_WRITE = 1;

    private final Map<DataType, Integer> access;

    private FitnessOptions(Map<DataType, Integer> access) {
        this.access = access;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        List<Scope> scopes = new ArrayList<>();
        for (Map.Entry<DataType, Integer> entry : access.entrySet()) {
            Scope scope = entry.getKey().getScope(entry.getValue() == ACCESS_WRITE);
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
        return scopes;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<DataType, Integer> entry : access.entrySet()) {
            bundle.putInt(entry.getKey().getName(), entry.getValue());
        }
        return bundle;
    }

    public static final class Builder {

        private final Map<DataType, Integer> access = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder addDataType(DataType dataType, int accessType) {
            access.put(dataType, accessType);
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new LinkedHashMap<>(access));
        }
    }
}
