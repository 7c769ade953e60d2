package com.talravan.dialog;

import android.view.View;

import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseBottomFragmentDialog;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Bottom dialog that stores the chosen subject on the hosting MainActivity. It then moves on to
 * taking a picture once camera and storage permissions are granted.
 */
public class SelectSubjectDialog extends BaseBottomFragmentDialog {


    private IChangeSucess changeSucess;

    public void setPickerDialogCallback(IChangeSucess changeSucess) {
        this.changeSucess = changeSucess;
    }


    @Override
    public int getResLayoutId() {
        return R.layout.logout_select_subject;
    }

    @Override
    public void initData() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void initView() {


        // Each subject handler casts getActivity() to MainActivity, so this dialog must be shown
        // from that activity.
        findViewById(R.id.tv_chinese).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).subject= "YuWen";
                checkPermission();
            }
        });


        findViewById(R.id.tv_math).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).subject ="Math";
                checkPermission();
            }
        });

        findViewById(R.id.tv_english).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).subject ="English";
                checkPermission();
            }
        });


        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * This dialog closes in both branches. With both permissions it opens SelectTakePicDialog.
     * Otherwise it asks for them under request code 101 through the activity, so the result goes
     * to the activity and not to this dialog.
     */
    private void checkPermission(){
        //校验权限
        String[] perms = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            new SelectTakePicDialog().show(getFragmentManager(),"");
            dismiss();

        } else {
            EasyPermissions.requestPermissions(getActivity(), "请打开相机权限", 101, perms);
            dismiss();
        }
    }


    private void changeUserInfo(String sex){

    }

    public interface IChangeSucess {
        void invoke();
    }
}
