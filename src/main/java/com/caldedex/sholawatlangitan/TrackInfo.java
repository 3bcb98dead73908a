package com.caldedex.sholawatlangitan;

/** The tags read from a track's file. */
public class TrackInfo {
  String title;
  String artist;
  String album;
  String year;
  String genre;
}
