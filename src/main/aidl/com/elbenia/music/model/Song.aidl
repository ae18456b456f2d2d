package com.elbenia.music.model;

parcelable Song;
