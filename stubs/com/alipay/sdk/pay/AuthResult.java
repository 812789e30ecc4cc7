// Stand-in for Alipay's AuthResult: reads resultStatus, and result_code / auth_code from "k=v&k=v" in result.
package com.alipay.sdk.pay;

import java.util.Map;

public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    /**
     * removeBrackets is ignored here, whereas Alipay's AuthResult uses it to strip enclosing
     * brackets from the values it reads.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null)
            return;
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String value = pair.substring(eq + 1);
            if (pair.startsWith("result_code="))
                resultCode = value;
            else if (pair.startsWith("auth_code="))
                authCode = value;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
