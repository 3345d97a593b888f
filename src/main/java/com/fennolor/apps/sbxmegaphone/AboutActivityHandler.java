/*
 * Turns integer message codes posted to this Handler into UI updates on the AboutActivity it
 * holds, so it must run on that activity's main looper. Code 1 only logs. Code 2 asks the activity
 * to refresh its state, and 4 refreshes its indicators. Codes 5 and 6 show and hide the
 * indeterminate progress indicator. Code 3 fills in the about screen: the version text, an
 * optional build stamp, the privacy-policy text and the speaker row, in that order. Unknown codes
 * reach default and are ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fennolor.logging.BuildTimestamp;
import com.fennolor.logging.DateFormatter;
import com.fennolor.logging.LogFlags;

class AboutActivityHandler extends Handler {

    /**
     * Set once in the constructor; every case reads or writes this activity's views and fields
     * through it.
     */
    final AboutActivity activity;

    AboutActivityHandler(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what is read, so senders need nothing beyond sendEmptyMessage with the code.
        int msgId = msg.what;
        switch (msgId) {
            case 1: {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[MSG_WAIT_SERVICE_READY]");
                break;
            }
            case 2: {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[MSG_REFRESH_DEVICE]");
                // Passes false to refreshState; what that flag selects is decided inside
                // AboutActivity.
                activity.refreshState(false);
                break;
            }
            case 3: {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[MSG_SHOW_VERSION]");
                // A missing version view skips the version and build block only; the privacy text
                // and speaker row below still run.
                if (activity.appVersionText != null) {
                    try {
                        PackageManager manager = activity.getPackageManager();
                        // Flags 0 requests the basic PackageInfo for this app's own package; a
                        // NameNotFoundException is printed and the rest of the case carries on.
                        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                        if (info != null) {
                            Resources resources = activity.getResources();
                            // version_number is a format string that takes versionName as its
                            // single argument.
                            String versionText = resources.getString(R.string.version_number, info.versionName);
                            activity.appVersionText.setText(versionText);
                            if (activity.appBuildText != null) {
                                // Release logging hides the build label; otherwise the build time
                                // is shown as two-digit year, month and day, a dash, then hours,
                                // minutes and seconds.
                                if (LogFlags.useReleaseLogger) {
                                    activity.appBuildText.setVisibility(View.GONE);
                                } else {
                                    String timestamp = DateFormatter.format(BuildTimestamp.getTimestamp(activity.context), "yyMMdd-HHmmss");
                                    String buildLabel = resources.getString(R.string.build_str, timestamp);
                                    activity.appBuildText.setText(buildLabel);
                                    activity.appBuildText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Looked up on every message instead of being cached; if the layout lacks this
                // view, the privacy setup is skipped.
                TextView aboutText2 = (TextView) activity.findViewById(R.id.about_description2);
                if (aboutText2 != null) {
                    String desc2 = activity.getResources().getString(R.string.privacy_policy);
                    aboutText2.setText(desc2);
                    // Passes the same string that was just set, plus the policy address, so the
                    // activity works on exactly the displayed text.
                    activity.linkifyText(aboutText2, desc2, "http://www.company.example/home/privacy");
                }

                // This runs before lastMessage is read below, so any change it makes to
                // deviceStatus is seen there.
                StateSync.sync(activity.sbxDevice, activity.deviceStatus);

                String speakerInfo = activity.deviceStatus.lastMessage;
                // The speaker row is shown only when muted and lastMessage is non-null and
                // non-empty; in every other case it is hidden.
                if (activity.muted && speakerInfo != null && !speakerInfo.isEmpty()) {
                    // An exception while filling the row is printed; views set before it keep
                    // their new text, and the row stays at its previous visibility.
                    try {
                        Resources resources = activity.getResources();
                        String devName = resources.getString(R.string.megaphone_devicename);
                        if (activity.speakerTitleText != null) {
                            activity.speakerTitleText.setText(devName);
                        }
                        if (activity.speakerDescriptionText != null) {
                            activity.speakerDescriptionText.setText(speakerInfo);
                        }
                        if (activity.speakerView != null) {
                            activity.speakerView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (activity.speakerView != null) {
                        activity.speakerView.setVisibility(View.GONE);
                    }

                }

                break;
            }
            case 4: {
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[MSG_UPDATE_INDICATOR]");
                activity.refreshIndicators();
                break;
            }
            case 5:
                // Indeterminate title-bar progress only appears if the activity requested that
                // window feature before setting its content.
                activity.setProgressBarIndeterminateVisibility(true);
                break;

            case 6:
                activity.setProgressBarIndeterminateVisibility(false);
                break;
            default:
                break;
        }
    }
}
