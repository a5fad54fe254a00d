package rikka.nopeeking

/** A live data holder for one-off events. */
class SingleLiveEvent<T> : LiveDataHolder<T>()
