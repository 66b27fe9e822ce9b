// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings under the name the app calls it by
// (k6.j_2), with its Builder (k6.j_2.b_2: d = setMinimumFetchIntervalInSeconds, c = build): the settings handed to
// the FirebaseRemoteConfig stand-in.
package k6;

public class j_2 {
    private final long minimumFetchIntervalInSeconds;

    j_2(b_2 builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    public static class b_2 {
        private long minimumFetchIntervalInSeconds = 43200;

        public b_2 d(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public j_2 c() {
            return new j_2(this);
        }
    }
}
