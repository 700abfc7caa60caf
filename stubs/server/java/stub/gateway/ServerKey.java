/*
 * Stand-in for the SDP controller's key store: the private half of the server RSA key pair whose
 * public half the app ships as the asset dynamic_public_key.der (Base64 of the X.509 encoding).
 * Made for this stand-in; it exists only here.
 */
package stub.gateway;

final class ServerKey {

    /** PKCS#8, Base64. */
    static final String PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQC+LuNwVk5kaRMR" +
            "6BVq3n/vo6p1VX/9B/5SGO1X7mxVStXWgZwyfojpv3s3m3z4EknTwfSmAnmxmbrT" +
            "jDrpC9Ob28b7djtXxCbLzsqWNvPvhYj3bfs0aEo0dRFVgajm1XQXW/R0+dS9KNiB" +
            "wYHr3j6TrN/iyKC6JZ5419Yg9ALWD9wrttgJZVkG6Rca/M5X5E14EoI8ZphA5uUF" +
            "NxOBgH7etE2g8qbU9tst6I7A/I0v4kiL1FLb/PucPawKaP8x6jL0BRZhBzORb+lC" +
            "+u3rq6Hsj1kd8hEmroqqvrzI/kx8IJ/O+CYnh55G3FIqTHNgazoUXY1b1xQvJKHm" +
            "gfLCdhrJAgMBAAECggEAEtVd3JAPb04gf1N2W4DxNnAEv13aMNqLyuGBD4Yi4Edq" +
            "6bUoHK//Kva1YwpY09Ar03aPnaj9GCNbJvvqEY4ERJj9GYXZ1pUsKl6uHTYP7hZR" +
            "O/9+MvBo+MznDIqsiT92IaIPkU30TU8wMZlSHmOB2unxuemYURbMnLbzE4xWg5Ae" +
            "y8rb2mQ6vRCIlIw3A3G9DqX+FmxTHNZT7E9t6E2+yVpHKy4gOJIy0zVgKQEJxhn/" +
            "g3bMavCOE9u+X+C/vMpctSMqbrKrC1pi0DFm0tt9JCNBv6cyWOdcbu7Z7mFCDihV" +
            "xu5Algy11b4PJ6kAvcEcUr/U6j9m8jV8ZqAmuQpqaQKBgQDirXkTfQyF3AjlNMSK" +
            "2MX6nA7HFMXCx5j8IfCoQmBgzEZelUSpXFopuY4GV32diMPvzKgBhTpdi83knqJy" +
            "F2gm20lR4fnGZHUow+WVL4Zkf1t2l5Xj0hlLUqqMaXM+Cs+X61qcfYWvtj1iX3fK" +
            "pjF08+ZtnrXSryIm8o5eVOW0gwKBgQDWyOKpwUeA1WMWo68C5gqAmcixHoohtxkF" +
            "5PUS+oEcIqOPDqBdnH2iVLXpv4SqGvBeXoUTBpGqRqQ7Z7U13mOxtS2z2xMJsZ34" +
            "VAAp8U4vKX+0BbspTZK/xC/sovKfY0Izs854D0B/J05anwpJ8zDGAAkBhUNKHUzt" +
            "0DE4FDcJwwKBgAgPFtDkjz9rFT3g5GPzVQaV6ciWKnnEUuIT6tRwl7CZUp8mO2yy" +
            "BdqZ6Dy9e4/QPvcVlZuIOwz8XXOVWD0qK9/FyBOLLzAofinW3SCysdp81KmgtgmF" +
            "fLS62aloTlqUU9EY4v3RUKFwnzoSHtYrlnKMAVNAY0J8S4CK+xjLd+c1AoGAcWAE" +
            "1ZqixczdyzuHzD3l2VBT8bqvK3DdEpFzFBuLP3DBaWhNGlzarG+Ovt5LhwdFTmsS" +
            "T6KuDXXQh1MNAmxrr4h1oXTIrdtGCak9lOY9YQPE1yAXVYwPJI7IxV6WN7BLZ8NH" +
            "/3P9laEH6Sn+Yl6upjWqi1Tu2hZxXy8AbBuvmcUCgYBKdtz73XRpt4khlqlHyy/6" +
            "qclSLQ9jzjoqdHHvH7r6i26XTJALTkZSkyjWNYLTfnWXmCrw+RZjtbcIkmmwO77u" +
            "XsKkJYoikgHO9FBIjTH/M35sNhcLUXAmG7slqz6tXUIC7oU5mNsbdneb1nlr9Pd7" +
            "ENESs8R7HgcyoVU+AGKCfg==";

    private ServerKey() {
    }
}
