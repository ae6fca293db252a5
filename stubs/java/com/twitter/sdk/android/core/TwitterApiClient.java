// Stand-in for Twitter Kit's TwitterApiClient: its services fail, as Twitter is not available here.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;

public class TwitterApiClient {

    public AccountService getAccountService() {
        return new AccountService();
    }
}
