package com.valrefen.castles.comm
