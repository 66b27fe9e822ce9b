// Stand-in for the Google Mobile Ads SDK's mediation extras type (seen here as mediation.MediationExtras; the ads SDK is not served). Only used as a type.
package mediation;

public interface MediationExtras {
}
