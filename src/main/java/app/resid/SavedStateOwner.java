package app.resid;

import androidx.lifecycle.LifecycleOwner;

public interface SavedStateOwner extends LifecycleOwner {

  SavedStateRegistry getSavedStateRegistry();
}
