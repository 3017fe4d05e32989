/*
 * Callbacks the profile edit screen uses to report saved changes back.
 */
package com.pelrotia.vantop.ui.profiles;

import java.util.Map;

public interface ProfileListener {
    void onProfileModifySuccess(Map dataMap);

    void onProfileAvatarModifySuccess(String avatarUrl, String avatarBigUrl);
}
