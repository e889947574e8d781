/*
 * As an Action1<UserState>, it fits UserSessionManager.pushUserState, which runs call on the
 * current user state and then saves and uploads it.
 */
package flipboard.service;

import flipboard.model.UserState;
import rx.functions.Action1;

/**
 * A change to the user state: sets the density ("prominence override") used for sections that have
 * none of their own.
 */
public class SetProminenceOverride implements Action1<UserState> {
    final UserSessionManager userSession;
    final String prominenceOverrideType;

    public SetProminenceOverride(UserSessionManager userSession, String prominenceOverrideType) {
        this.userSession = userSession;
        this.prominenceOverrideType = prominenceOverrideType;
    }

    @Override
    public void call(UserState userState) {
        // Overwrites any earlier value; a null type is stored as given.
        userState.state.data.prominenceOverrideType = prominenceOverrideType;
    }
}
