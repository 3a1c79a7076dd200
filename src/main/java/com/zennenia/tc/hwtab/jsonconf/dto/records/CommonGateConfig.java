package com.zennenia.tc.hwtab.jsonconf.dto.records;

import com.zennenia.tc.hwtab.jsonconf.dto.enums.TrafficLightsByButtonControlType;

import lombok.Builder;

/**
 * Lombok builder gives an all-args way to set fields; the no-arg constructor below supplies the
 * defaults. Durations are in milliseconds as the field comments state.
 */
@Builder
public record CommonGateConfig(
        String guardCodekey, //ключ для открытия с помощью пульта
        boolean restrictGateOpenByGuard, //запрет на открытие шлагбаума кнопками со стороны охраны
        boolean doNotCloseGateAfterPass, //не закрывать шлагбаум после проезда автомобиля
        int gateControlPulseDuration, //длительность управляющего импульса для шлагбаума, мс
        int controllerStartUpDelay, //задержка перед началом управления шлагбаумом при пуске ТС, мс
        int  directDriveControlDuration,//управляющий импульс на прямой привод, мс
        int maxOpenCloseDurationForGateSections, //максимальная длительность открытия/закрытия секций шлагбаума, мс
        int directDriveSectionsControlDelay,// задержка управления прямым приводом для секций, мс
        int autocloseWaitDuration,          // задержка автозакрытия, мс
        int stopButtonReleasePause,         //Длительность отпускания СТОП-кнопки
        int sensorActivationDelay,           // задержка активации сенсора
        boolean enableTriggerMode, // Включить режим триггерных сенсоров
        int closureDelayAfterSensorActivation, // Задержка перед закрытием шлагбаума после активации сенсора
        TrafficLightsByButtonControlType turnOnTrafficLightsOnOpenByButton
) {
    /**
     * Defaults: 500 ms pulse, 500 ms start delay, 20000 ms autoclose, trigger mode off, traffic
     * lights on both. Guard key defaults to sixteen '0' characters.
     */
    public CommonGateConfig(){
        this("0000000000000000",
                false,
                false,
                500,
                500,
                5000,
                5000,
                1000,
                20000,
                1000,
                5000,
                false,
                1000,
                TrafficLightsByButtonControlType.BOTH
        );
    }
}
