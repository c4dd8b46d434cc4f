package com.midatec.djsalahapamp3;

/** How tracks are played: streamed from their source, or from the downloaded copy. */
public enum PlayerType {
   STREAM,
   DOWNLOAD
}
