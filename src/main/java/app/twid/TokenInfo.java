/*
 * Plain holder for a token and its scope and signature, with a class logger.
 */
package app.twid;

import logging.Logger2;
import logging.LoggerFactory;

public final class TokenInfo {

    public static final Logger2 log = LoggerFactory.forClass(TokenInfo.class);

    public String token;
    public String scope;
    public String signature;
}
