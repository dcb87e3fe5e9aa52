package com.zalnetro.magnifier
