package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.BreakReactionType;
import com.zennenia.tc.hwtab.jsonconf.dto.enums.ControlType;

import lombok.Builder;

/**
 * Maps each door signal to an input or output line, plus control type and break-in reaction.
 */
@Builder
public record DoorConfig (
         ControlType doorControlType, //тип управления для двери
         BreakReactionType doorBreakInReaction, //реакция на взлом двери
         InputLine inputHallSensor,                       //датчик Холла на двери
         InputLine inputOpeningSensor,                    //датчик открытия двери
         InputLine inputExitAccessRequestButton,          //кнопка выхода
         InputLine inputEntryAccessRequestButton,          //кнопка входа
         InputLine inputAccessRequestButton,                    //кнопка запроса доступа
         InputLine inputBlockingButton,                   //кнопка блокировки
         OutputLine outputHoldingSignalLine,             //линия сигнала удержания двери
         OutputLine outputBlockingControlLine,           //линия управления блокировкой
         OutputLine outputUnblockingControlLine         //линия управления разблокировкой
){
         /**
          * Every line field gets its own new InputLine or OutputLine, so none is null and no two
          * fields share an instance. Control type defaults to POTENTIAL, break reaction to
          * NOT_SET.
          */
         public DoorConfig (){
                  this(
                          ControlType.POTENTIAL,
                          BreakReactionType.NOT_SET,
                          new InputLine(),
                          new InputLine(),
                          new InputLine(),
                          new InputLine(),
                          new InputLine(),
                          new InputLine(),
                          new OutputLine(),
                          new OutputLine(),
                          new OutputLine());
         }
}
