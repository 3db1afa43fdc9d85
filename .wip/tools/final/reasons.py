# Why each first-commit file still out of the build stays out (README section generator).
MEDIA3 = "a Media3 (ExoPlayer) listener or analytics piece: no caller in the tree, and the library it belongs to is not here"
ORPHAN = "nothing in the tree creates it, and the MainActivity member it calls ({m}) is named nowhere else, so what it does cannot be worked out"
OLDER = "an older variant of a class the build has ({m}); nothing creates it"
R = {
 "app/callbacks/LoadErrorNotifier.java": MEDIA3, "app/callbacks/RangeSpec.java": MEDIA3,
 "app/callbacks/OffsetSpec.java": MEDIA3, "app/callbacks/ProgressNotifier.java": MEDIA3,
 "app/callback/ListenerDispatcher.java": MEDIA3, "app/audio/AudioFocusManager.java": MEDIA3,
 "app/audio/AudioFocusListener.java": "the listener of app/audio/AudioFocusManager (Media3's), which stays out",
 "com/jalnevia/app/FileReadyConsumer.java": "nothing creates it; the names it needs (isActiveItem, activeRootPath, activeItemName) appear nowhere else",
 "com/jalnevia/app/PlaybackCheckRunnable.java": OLDER.format(m="LiveStableCheck"),
 "com/jalnevia/app/PlaybackCheckRunnable2.java": OLDER.format(m="LiveStableCheck, for a radio page"),
 "com/jalnevia/app/PlaybackErrorListener.java": "part of an online read-aloud MediaPlayer that nothing creates",
 "com/jalnevia/app/PlaybackCompletionListener.java": "part of an online read-aloud MediaPlayer that nothing creates",
 "com/jalnevia/app/PlayerReleaseRunnable.java": "part of an online read-aloud MediaPlayer that nothing creates",
 "com/jalnevia/app/OnlineTvCatalogTask.java": OLDER.format(m="DispatchRunnable kind 5, the live catalog read"),
 "com/jalnevia/app/CategoryClickListener.java": "nothing creates it, and the category catalog it reads is named nowhere else",
 "com/jalnevia/app/ResetDialogClickListener.java": "nothing creates it, and MainActivity.ResetPrompt / reset(...) are named nowhere else",
 "com/jalnevia/app/SwipeTouchListener2.java": "it drives a page-by-page reader screen that nothing in the tree builds",
 "com/jalnevia/app/ReaderRefreshRunnable.java": "it refreshes the page-by-page reader screen that nothing builds (refreshReader)",
 "com/jalnevia/app/PendingSpeechRunnable.java": "it belongs to the page-by-page reader screen that nothing builds",
 "com/jalnevia/app/ConfirmClickListener3.java": "nothing creates it, and MainActivity.AsyncTaskOwner is named nowhere else",
 "com/jalnevia/app/SelectableItemsModel.java": "nothing creates it, and the option sets it lists are named nowhere else",
 "com/jalnevia/app/ItemMenuClickListener.java": "its ArtistInfo has no endpoint or parser anywhere in the tree",
 "com/jalnevia/app/RequestCallable2.java": "nothing creates it; MainActivity.performRequest(Account, String) is named nowhere else",
 "com/jalnevia/app/ViewActionTask.java": "nothing creates it; applySongEdit, currentTag, loadSongs and bindList are named nowhere else",
}
for f, m in [("ActionDialogListener", "{m}"), ("ActivityAction", "{m}"), ("ActivityCallRunnable", "handleDeferredCall"),
             ("ActivityDismissListener", "{m}"), ("ActivityTaskRunnable", "applySongInfo"), ("ApplyOnClickListener", "applyDraft"),
             ("BackKeyListener", "onDialogBackPressed"), ("CancelListener", "onDialogCanceled"), ("CancelNotifyListener", "{m}"),
             ("ChoiceClickListener3", "{m}"), ("ClearAllClickListener", "{m}"), ("ConfirmClickListener4", "{m}"),
             ("DeferredFlagRunnable", "applyDeferredFlag"), ("DeferredMainCall", "openSelection"), ("DelayedAction2", "{m}"),
             ("DelayedActivityCall", "performDeferredAction"), ("DelayedCallRunnable", "runDelayedUpdate"), ("DelegatedLaunch", "{m}"),
             ("DialogConfirmListener", "{m}"), ("DialogDismissListener2", "resetButton"), ("DialogFocusListener", "RenameConfirmListener"),
             ("ItemClickListener4", "{m}"), ("ItemMenuListener", "openRecordOptions"), ("ItemOrderComparator", "{m}"),
             ("ItemPickClickListener", "onItemPicked"), ("ItemRunnable", "showChannel"), ("ListCopyClickListener", "handlePlaybackRecords"),
             ("ListItemLongClickListener", "ListRecord"), ("OptionClickListener", "{m}"), ("PositionRunnable", "updatePosition"),
             ("RefreshActivityTask", "refreshActivity")]:
    R["com/jalnevia/app/%s.java" % f] = ORPHAN.format(m=m)
WAIT = "waits for {m}, not written yet: its job's part is still to be joined"
for f in ["DeleteSkipRulesTask", "HistorySourcesRestoreTask", "SourceChoiceListener", "ResolutionComparator",
          "VolumeKeyRunnable", "ChoiceClickListener2", "DialogCleanupListener", "ClickActionListener3", "SortAndPostTask",
          "FetchTask2", "RequestCallable"]:
    R["com/jalnevia/app/%s.java" % f] = WAIT
