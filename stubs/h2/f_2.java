// Stand-in for the Google Mobile Ads SDK's AdRequest (obfuscated name h2.f_2; the ads SDK is not served), with its Builder a_2 (c() is build()).
package h2;

public class f_2 {
    protected f_2(a_2 builder) {
    }

    public static class a_2 {
        public f_2 c() {
            return new f_2(this);
        }
    }
}
