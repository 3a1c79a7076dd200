package com.zennenia.tc.hwtab.jsonconf.dto.records;

import lombok.Builder;

@Builder
public record CommonTurnstileConfig(
         int turnstilePassWaitDuration, //время ожидания прохода через турникет, мс
         int turnstileControlPulseDuration, //длительность управляющего импульса для турникета, мс
         boolean activatePercoSpecificWorkaround, // активировать специфичный для PERCO алгоритм
         boolean activateOmaSpecificWorkaround // активировать специфичный для OMA алгоритм
) {
     /**
      * Defaults: wait 5000 ms for a pass, 200 ms control pulse, both vendor-specific workarounds
      * off.
      */
     public CommonTurnstileConfig(){
         this(
            5000,
            200,
             false,
             false
         );
     }
}
