package rikka.nopeeking

import androidx.lifecycle.MutableLiveData

/** A live data holder for one-off events. */
class SingleLiveEvent<T> : MutableLiveData<T>()
