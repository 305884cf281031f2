/*
 * Runs a file-picker screen that browses folders from a configured start path and returns either
 * one chosen file as a Uri or, in multi-select mode, a list of selected items. Two lists are
 * shared state: the breadcrumb trail filePathHistory and the visible listing mListData. Each
 * navigation step (item tap, breadcrumb tap, root tap, back) edits the trail, asks
 * FileUtil.getFileList for the folder's contents and passes the result to fileListUpdateToUI. The
 * ROOT_PATH listing is cached in tempRootListData so returning to the root can skip a reload, and
 * the multi-select flag lives in the CustomPickerConfig singleton.
 */
package com.evlaza.fileselect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public class NativePageActivity extends AppCompatActivity {
  /**
   * Breadcrumb trail of opened folders; the last entry is the folder being shown, and an empty
   * trail means the root listing is shown.
   */
  ArrayList<MyFileItem> filePathHistory;
  /**
   * Backing list handed to listViewAdapter; it is cleared and refilled in place rather than
   * replaced, so the adapter keeps seeing the same list object.
   */
  ArrayList<MyFileItem> mListData;

  /**
   * Count shown in tv_selectedFilesCount; it moves by one on each tap in multi-select mode and is
   * recomputed from mListData after a long press.
   */
  int selectedFilesCount=0;

  BreadCrumbListViewAdapter breadCrumbListViewAdapter;
  ListViewAdapter listViewAdapter;
  /**
   * Cached listing of CustomPickerConfig.ROOT_PATH; null until loaded, then reused by the root
   * crumb and by back navigation from the first level.
   */
  ArrayList<MyFileItem> tempRootListData;


  // 控件
  ImageView backBtn;
  Context mContext;

  TextView navBarTitle;

  RecyclerView fileListView;
  RecyclerView breadCrumbListView;
  TextView rootBreadCrumb;
  AppCompatButton upLevelBtn;
  TextView multiModeSwitchBtn;
  LinearLayout emptyFolderTipsView;
  LinearLayout bottomBarWrap;
  TextView tv_selectedFilesCount;
  TextView confirmSelectedBtn;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list);

    mContext = this;

    LemonUtil.setStatusBarTransparent(getWindow());

    CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();


    //应用主题
    String theme = customPickerConfig.getTheme();
    // The theme string must be non-null; "light" and "dark" force a night mode, and any other
    // value follows the system setting.
    if (theme.equals("light")) {
      getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    } else if (theme.equals("dark")) {
      getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    } else {
      getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }


    // 控件初始化
    backBtn = findViewById(R.id.back);
    navBarTitle = findViewById(R.id.navbartitle);
    breadCrumbListView = findViewById(R.id.lvBreadCrumb);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//设置 recyclerview 布局方式为横向布局
    breadCrumbListView.setLayoutManager(linearLayoutManager);
    fileListView = findViewById(R.id.lv1);
    fileListView.setLayoutManager(new LinearLayoutManager(this));

    upLevelBtn = findViewById(R.id.upLevelBtn);
    rootBreadCrumb = findViewById(R.id.rootBreadCrumb);
    multiModeSwitchBtn = findViewById(R.id.btn_cancelMultiMode);
    emptyFolderTipsView = findViewById(R.id.emptyFolderTipsView);
    bottomBarWrap = findViewById(R.id.bottomBarWrap);
    tv_selectedFilesCount = findViewById(R.id.tv_selectedFilesCount);
    confirmSelectedBtn = findViewById(R.id.confirmSelectedBtn);


    //创建布局
    navBarTitle.setText(customPickerConfig.getPickerNavTitle());

    // Colors are applied only when configured; Color.parseColor throws IllegalArgumentException on
    // a string it cannot parse, so these values must be valid color strings such as "#RRGGBB".
    if (customPickerConfig.getNavTextColor() != null) {
      int color = Color.parseColor(customPickerConfig.getNavTextColor());
      backBtn.setColorFilter(color);
      navBarTitle.setTextColor(color);
    }

    if (customPickerConfig.getNavBarBgColor() != null) {
      int color = Color.parseColor(customPickerConfig.getNavBarBgColor());
      findViewById(R.id.navBarWrap).setBackgroundColor(color);
    }

    // The multi-select toggle is shown only when the config allows choosing several files.
    if (customPickerConfig.getAllowMulti()) {
      multiModeSwitchBtn.setVisibility(View.VISIBLE);
    } else {
      multiModeSwitchBtn.setVisibility(View.GONE);
    }

    // 退出选择文件
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaving through the back arrow reports result code 203 with an empty Intent, which the
        // caller can tell apart from RESULT_OK.
        Intent intent = new Intent();
        setResult(203, intent);
        finish();
      }
    });


    upLevelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shares the back-key logic, so this button also leaves multi-select first and falls
        // through to default back handling at the root.
        onBackPressed();
      }
    });

    //    整个程序的入口
    Intent intent = getIntent();
    if (intent != null) {
      //面包屑路径
      filePathHistory = new ArrayList<>();
      //当前文件list

      mListData = new ArrayList<>();

      Log.d("fjh", customPickerConfig.getInitRootPath());
      File rootPath = new File(customPickerConfig.getInitRootPath());
      // An unreadable start folder hides the list and shows a message; returning here leaves the
      // adapters unset and no listeners attached.
      if (!rootPath.canRead()) {
        fileListView.setVisibility(View.GONE);
        TextView emptyView = findViewById(R.id.empty);
        emptyView.setText("文件夹不存在：" + customPickerConfig.getInitRootPath());
        return;
      }
      // Adapters and listeners are all created inside this callback, so nothing reacts to taps
      // until the first listing arrives.
      FileUtil.getFileList(mContext, customPickerConfig.getInitRootPath(), new FileUtil.IGetFileListCallback() {

        @Override
        public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {

          // The breadcrumb adapter wraps filePathHistory itself, so later edits to that list only
          // need notifyDataSetChanged.
          breadCrumbListViewAdapter = new BreadCrumbListViewAdapter(mContext, filePathHistory);
          breadCrumbListView.setAdapter(breadCrumbListViewAdapter);
          // A topInfo that comes with the listing becomes the first crumb, which also drops the
          // root crumb's highlight.
          if (topInfo != null) {
            filePathHistory.add(topInfo);
            breadCrumbListViewAdapter.notifyDataSetChanged();

            breadCrumbStateUpdateToUI();
          }


          // For an empty start folder mListData stays empty and the tip view replaces the list.
          if (listData.isEmpty()) {
            fileListView.setVisibility(View.GONE);
            emptyFolderTipsView.setVisibility(View.VISIBLE);
          } else {
            emptyFolderTipsView.setVisibility(View.GONE);
            fileListView.setVisibility(View.VISIBLE);
            mListData.clear();
            mListData.addAll(listData);
          }

          listViewAdapter = new ListViewAdapter(mListData);
          fileListView.setAdapter(listViewAdapter);

          // With no crumb the start listing is the root listing and is cached directly; otherwise
          // the ROOT_PATH listing is fetched separately for later use.
          if (filePathHistory.isEmpty()) {
            tempRootListData = listData;
          } else {
            preLoadRootListData();
          }

          // Listeners are attached only now because they reference listViewAdapter and
          // breadCrumbListViewAdapter, which are assigned just above.
          handleListener();
        }
      });
    }
  }

  /**
   * Fills tempRootListData from ROOT_PATH without touching the screen, so a later jump to the root
   * can reuse it.
   */
  private void preLoadRootListData() {
    FileUtil.getFileList(mContext, CustomPickerConfig.ROOT_PATH, new FileUtil.IGetFileListCallback() {
      @Override
      public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {
        tempRootListData = listData;
      }
    });
  }

  /**
   * Stores the mode in the CustomPickerConfig singleton, where the tap handlers and onBackPressed
   * read it. Turning the mode off clears every selection in mListData and resets the counter to 0
   * before the list redraws.
   */
  private void multiModeSwitch(boolean isMultiMode) {
    CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
    customPickerConfig.setMultiMode(isMultiMode);
    if (isMultiMode) {
      multiModeSwitchBtn.setText("取消");
      bottomBarWrap.setVisibility(View.VISIBLE);
    } else {
      multiModeSwitchBtn.setText("多选");
      bottomBarWrap.setVisibility(View.GONE);
      for (MyFileItem item : mListData) {
        item.setSelected(false);
      }
      this.selectedFilesCount = 0;
      tv_selectedFilesCount.setText("0");
    }
    listViewAdapter.notifyDataSetChanged();
  }

  private void handleListener() {

    // 根目录面包屑按钮事件
    rootBreadCrumb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the root crumb empties the trail, then shows the cached root listing if there is
        // one, otherwise loads ROOT_PATH; that fresh result is shown but not stored in
        // tempRootListData.
        filePathHistory.clear();
        breadCrumbListViewAdapter.notifyDataSetChanged();
        breadCrumbStateUpdateToUI();


        if (tempRootListData != null) {
          fileListUpdateToUI(tempRootListData);
          return;
        }

        FileUtil.getFileList(mContext, CustomPickerConfig.ROOT_PATH, new FileUtil.IGetFileListCallback() {

          @Override
          public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {
            fileListUpdateToUI(listData);


          }
        });
      }
    });

    //开启或关闭多选模式
    multiModeSwitchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
        // Flips whatever mode the singleton currently holds.
        multiModeSwitch(!customPickerConfig.getMultiMode());
      }
    });

    confirmSelectedBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Two guards: the counter, then a scan of mListData for selected items; either being zero
        // shows a toast and keeps the screen open.
        if (selectedFilesCount == 0) {
          Toast.makeText(mContext, "请选择文件", Toast.LENGTH_SHORT).show();
          return;
        }
        ArrayList<MyFileItem> selectedFiles = new ArrayList<>();
        for (MyFileItem item : mListData) {
          if (item.getSelected()) {
            selectedFiles.add(item);
          }
        }
        if (selectedFiles.size() == 0) {
          Toast.makeText(mContext, "请选择文件", Toast.LENGTH_SHORT).show();
          return;
        }
        Intent intent = new Intent();
        // Only items selected in the folder listing shown now are returned, under the
        // "selectedFiles" extra with RESULT_OK.
        intent.putExtra("selectedFiles", selectedFiles);
        setResult(RESULT_OK, intent);
        finish();
      }
    });

    //listView长按事件监听
    listViewAdapter.setOnItemLongClickListener(new ListViewAdapter.OnRecyclerViewItemLongClickListener() {

      @Override
      public void onItemLongClick(View view, MyFileItem data, int position) {
        CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
        // A long press always enters multi-select. It selects the item only if it is a file that
        // the filter allows.
        if (customPickerConfig.getAllowMulti()) {
          // Reached only when the config allows multi-select, otherwise a long press does nothing;
          // after selecting, the count is rebuilt from mListData instead of incremented.
          multiModeSwitch(true);
          if (!data.getDir() && data.isAllowSelect()) {
            data.setSelected(true);
            updateSelectedStateToUI();
          }
          listViewAdapter.notifyDataSetChanged();
        }

      }
    });

    //listView点击事件监听
    listViewAdapter.setOnItemClickListener(new ListViewAdapter.OnRecyclerViewItemClickListener() {
      @Override
      public void onItemClick(View view, MyFileItem data, int position) {
        //处理文件夹事件
        CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
        // In multi-select mode a folder tap only shows a toast, so navigation waits until the mode
        // is left.
        if (data.getDir()) {
          if (customPickerConfig.getMultiMode()) {
            Toast.makeText(mContext, "不能选择文件夹", Toast.LENGTH_SHORT).show();
            return;
          }
          // The folder is pushed on the trail before its contents load; a folder whose
          // getSubFileCount is 0 skips the load and only shows the empty tip.
          filePathHistory.add(data);
          breadCrumbListViewAdapter.notifyDataSetChanged();

          breadCrumbStateUpdateToUI();

          if (data.getSubFileCount() == 0) {
            fileListView.setVisibility(View.GONE);
            emptyFolderTipsView.setVisibility(View.VISIBLE);
          } else {
            FileUtil.getFileList(mContext, data.getFileAbsPath(), new FileUtil.IGetFileListCallback() {

              @Override
              public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {
                fileListUpdateToUI(listData);
              }
            });
          }

        } else {
          //处理文件事件
          if(!data.isAllowSelect()) {
            Toast.makeText(mContext, "该文件不符合要求", Toast.LENGTH_SHORT).show();
            return;
          }


          // A tap toggles the file and moves the counter by one, e.g. three selected then a
          // selected file tapped again gives 2; only that row is redrawn.
          if (customPickerConfig.getMultiMode()) {
            if (data.getSelected()) {
              data.setSelected(false);
              --selectedFilesCount;
            } else {
              data.setSelected(true);
              ++selectedFilesCount;
            }
            tv_selectedFilesCount.setText(selectedFilesCount + "");
            listViewAdapter.notifyItemChanged(position);
            return;
          }

          // In single mode an allowed file ends the picker at once, returned as a file Uri in the
          // Intent's data.
          Intent intent = new Intent();
          File selectedFile = new File(data.getFileAbsPath());
          intent.setData(Uri.fromFile(selectedFile));
          setResult(RESULT_OK, intent);
          finish();
        }
      }
    });

    // breadCrumblistView点击事件监听
    breadCrumbListViewAdapter.setOnItemClickListener(new BreadCrumbListViewAdapter.OnRecyclerViewItemClickListener() {

      @Override
      public void onItemClick(View view, MyFileItem data) {
        Log.d("fjh", data.getFileName());

        // Tapping the last crumb, the folder already shown, does nothing.
        MyFileItem lastMyFileItem = filePathHistory.get(filePathHistory.size() - 1);
        if (data.getFileAbsPath() == lastMyFileItem.getFileAbsPath()) {
          return;
        }


        // Cuts the trail just after the tapped crumb, e.g. [A, B, C] and a tap on B leaves [A, B],
        // then lists B. The subList is copied first because clearing the list would also
        // invalidate a live subList view.
        for (int i = 0; i < filePathHistory.size(); i++) {
          if (data.getFileAbsPath() == filePathHistory.get(i).getFileAbsPath()) {
            ArrayList<MyFileItem> myFileItems = new ArrayList<>(filePathHistory.subList(0, i + 1));
            filePathHistory.clear();
            filePathHistory.addAll(myFileItems);

            breadCrumbListViewAdapter.notifyDataSetChanged();

            FileUtil.getFileList(mContext, data.getFileAbsPath(), new FileUtil.IGetFileListCallback() {

              @Override
              public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {
                fileListUpdateToUI(listData);

              }
            });

            break;
          }
        }
      }
    });
  }

  // 更新已选择文件提示ui
  private void updateSelectedStateToUI() {
    // Recounts selected items in mListData and overwrites selectedFilesCount, so the counter
    // matches the list after a change made outside the tap handler.
    int selectedCount = 0;
    for(int i=0; i<mListData.size(); i++) {
      if(mListData.get(i).getSelected()) {
        ++selectedCount;
      }
    }
    selectedFilesCount = selectedCount;
    tv_selectedFilesCount.setText(selectedFilesCount+"");
  }

  private void fileListUpdateToUI(ArrayList<MyFileItem> listData) {

    // An empty listing only shows the tip and returns, leaving mListData and the adapter
    // unchanged.
    if (listData.isEmpty()) {
      fileListView.setVisibility(View.GONE);
      emptyFolderTipsView.setVisibility(View.VISIBLE);
      return;
    }


    emptyFolderTipsView.setVisibility(View.GONE);
    fileListView.setVisibility(View.VISIBLE);
    // Copies into the existing mListData so the adapter created in onCreate keeps its reference.
    mListData.clear();
    mListData.addAll(listData);
    listViewAdapter.notifyDataSetChanged();
  }

  /// 更新节点状态
  private void breadCrumbStateUpdateToUI() {
    // The root crumb uses colorPrimary only while the trail is empty, marking the root as the
    // current level.
    if (filePathHistory.size() == 0) {
      rootBreadCrumb.setTextColor(getResources().getColor(R.color.colorPrimary));
      return;
    }
    rootBreadCrumb.setTextColor(getResources().getColor(R.color.textColorPrimary));
  }

  @Override
  public void onBackPressed() {
    CustomPickerConfig customPickerConfig = CustomPickerConfig.getInstance();
    // 多选模式退回普通模式
    if (customPickerConfig.getMultiMode()) {
      // Back first leaves multi-select, clearing selections, without changing folders.
      multiModeSwitch(false);
      return;
    }

    // With two or more crumbs the last is popped and the new last one reloaded, e.g. [A, B, C]
    // becomes [A, B] and B is listed; the root crumb's color stays since the trail is still
    // non-empty.
    if (filePathHistory.size() >= 2) {
      filePathHistory.remove(filePathHistory.size() - 1);
      MyFileItem topInfo = filePathHistory.get(filePathHistory.size() - 1);
      FileUtil.getFileList(mContext, topInfo.getFileAbsPath(), new FileUtil.IGetFileListCallback() {

        @Override
        public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {
          fileListUpdateToUI(listData);
          breadCrumbListViewAdapter.notifyDataSetChanged();
        }
      });

    } else if (filePathHistory.size() == 1) {
      // At depth one the crumb is dropped and the root listing shown, from the cache when present;
      // otherwise ROOT_PATH is fetched and cached for next time.
      if (tempRootListData != null) {
        filePathHistory.remove(filePathHistory.size() - 1);
        breadCrumbStateUpdateToUI();
        fileListUpdateToUI(tempRootListData);
        breadCrumbListViewAdapter.notifyDataSetChanged();
        return;
      }
      filePathHistory.remove(filePathHistory.size() - 1);
      breadCrumbStateUpdateToUI();

      FileUtil.getFileList(mContext, CustomPickerConfig.ROOT_PATH, new FileUtil.IGetFileListCallback() {

        @Override
        public void onResult(ArrayList<MyFileItem> listData, MyFileItem topInfo) {
          fileListUpdateToUI(listData);
          tempRootListData = listData;
          breadCrumbListViewAdapter.notifyDataSetChanged();
        }
      });
    } else {
      // With an empty trail, back falls through to the default activity handling.
      super.onBackPressed();
    }
  }


}
