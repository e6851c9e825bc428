#!/usr/bin/env bash
# Start: the stub game server, then AppActivity under Robolectric (the host's part in AppStart),
# with the app's log on stdout. Ends by itself.
cd "$(dirname "$0")/.." && mvn -B -q test -Dtest=AppStartTest#startSelectsStubServerAndKeepsItsCookieEncrypted -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E "^[VDIWE]/(IFN|ActivityThread)|^.?/IFN|IFNScript|Tests run" ; echo "start finished"
