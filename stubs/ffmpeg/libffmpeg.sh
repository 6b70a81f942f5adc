#!/bin/sh
# Stand-in for the ffmpeg binary the app ships in its native library folder as libffmpeg.so
# (the build installs this script there, target/native/libffmpeg.so): Debian's ffmpeg, or
# Debian's ffprobe when called with --ffprobe first, as the app calls it for ffprobe.
if [ "$1" = --ffprobe ]; then
  shift
  exec ffprobe "$@"
fi
exec ffmpeg "$@"
