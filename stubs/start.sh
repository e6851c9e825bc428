#!/usr/bin/env bash
# Start: the stub game server, then AppActivity under Robolectric (the host's part is in the test
# sources: key store stand-in, androidx.startup, the stub server in the "servers" setting), with
# the app's log on stdout. Ends by itself.
cd "$(dirname "$0")/.." || exit 1
mvn -B test -Dtest='AppStartTest#startSelectsStubServerAndKeepsItsCookieEncrypted' -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
  | grep -E '^[VDIWE]/(IFN|: IFN)|^Start:|Tests run:|BUILD|ERROR'
