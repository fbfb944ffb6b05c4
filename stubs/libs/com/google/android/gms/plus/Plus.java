// Stand-in for Google+ sign-in (com.google.android.gms.plus, not served): its client never connects, it reports the service missing.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;
import com.google.android.gms.plus.model.people.Person;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {
    public static final class PlusOptions implements Api.ApiOptions.HasOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    static final class Client implements Api.zzb {
        public void zza(GoogleApiClient.zza callback) {
            // Every connection attempt gets SERVICE_MISSING here, so this client never connects,
            // unlike the Plus client of Google Play services.
            callback.zza(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        }

        public void disconnect() { }
        public boolean isConnected() {
            return false;
        }

        public void zza(zzp account, Set<Scope> scopes) { }
        public boolean zzmE() {
            return false;
        }

        public boolean zznb() {
            return false;
        }

        public Intent zznc() {
            return null;
        }

        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        public IBinder zzoT() {
            return null;
        }
    }

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API", new Api.zza<Client, PlusOptions>() {
        public Client zza(Context context, Looper looper, zzf clientSettings, PlusOptions options,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
            return new Client();
        }
    }, new Api.zzc<Client>());

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    /** The person of the signed-in account: none here; only a test sets one. */
    public static Person currentPerson;

    public static final People PeopleApi = new People() {
        public Person getCurrentPerson(GoogleApiClient client) {
            // Returns the static field, not the signed-in account's profile as Google Play
            // services does.
            return currentPerson;
        }
    };
}
