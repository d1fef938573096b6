package com.pelmebex.talker.main.details.videocalls
