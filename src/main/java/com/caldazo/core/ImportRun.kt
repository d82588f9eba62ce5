package com.caldazo.core
