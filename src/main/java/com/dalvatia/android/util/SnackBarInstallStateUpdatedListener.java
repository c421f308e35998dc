/*
 * Listens for in-app update install states and, once an update has finished downloading, shows a
 * snackbar that stays until dismissed; its action calls UpdateManager.completeUpdate to install
 * the update. The constructor takes a view id to anchor the bar, string resources for the message
 * and the action label, and a color resource for the action text.
 */
package com.dalvatia.android.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

public class SnackBarInstallStateUpdatedListener implements InstallStateUpdatedListener {
  private UpdateManager updateManager;
  private Activity activity;
  private int mainLayoutId;
  private int txtId;
  private int actionButtonTxtId;
  private int snackBarColorId;

  /**
   * The argument order is layout, color, message text, action text, which differs from the field
   * order above.
   */
  public SnackBarInstallStateUpdatedListener(UpdateManager updateManager, Activity activity, int mainLayoutId, int snackBarColorId, int txtId, int actionButtonTxtId) {
    this.updateManager = updateManager;
    this.activity = activity;
    this.mainLayoutId = mainLayoutId;
    this.snackBarColorId = snackBarColorId;
    this.txtId = txtId;
    this.actionButtonTxtId = actionButtonTxtId;
  }

  @Override
  public void onStateUpdate(InstallState state) {
    // Progress, failures and all other statuses are ignored.
    if (state.installStatus() == InstallStatus.DOWNLOADED) {
      popupSnackBarForCompleteUpdate();
    }
  }

  private void popupSnackBarForCompleteUpdate() {
    Snackbar snackbar =
            Snackbar.make(
                    activity.findViewById(mainLayoutId),
                    activity.getResources().getText(txtId),
                    Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(activity.getResources().getText(actionButtonTxtId), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        updateManager.completeUpdate();
      }
    });
    snackbar.setActionTextColor(activity.getResources().getColor(snackBarColorId));
    snackbar.show();
  }

}
