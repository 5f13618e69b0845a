package com.selbenor.devicemanager.model
