package com.pelmebex.sip
